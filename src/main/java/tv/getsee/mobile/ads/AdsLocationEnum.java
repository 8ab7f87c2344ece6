/*
 * Maps numeric location indices to three screen positions; getLocationByIndex scans them linearly,
 * so 13 gives BOTTOM and an unlisted index such as 20 gives null.
 */
package tv.getsee.mobile.ads;

public enum AdsLocationEnum {

	TOP(new int[]{12, 14}),
	BOTTOM(new int[]{13, 15}),
	POPUP(new int[]{16});

	
	private final int[] values;

	private AdsLocationEnum(int[] location) {
		this.values = location;
	}
	
	public int[] getValues() {
		return values;
	}
	
	public static AdsLocationEnum getLocationByIndex(int locInd) {
		for (AdsLocationEnum ale : AdsLocationEnum.values()) {
			for (int i : ale.getValues()) {
				if (i == locInd) 
					return ale;
			}
		}
		return null;
	}
}
