/*
 * Banner kinds, each tied to the name of its show command. getByShowCommandName returns the
 * matching constant, or null for an unknown or null command.
 */
package tv.getsee.mobile.ads;

public enum BannerTypeEnum {
	Getsee("showGsBanner"),
	Mobster("showMobsterBanner");
	
	public final String showCommandName;
	
	private BannerTypeEnum(String command) {
		showCommandName = command;
	}

	public static BannerTypeEnum getByShowCommandName(String command) {
		for (BannerTypeEnum bte : BannerTypeEnum.values() ) {
			if (bte.showCommandName.equals(command)) {
				return bte;
			}
		}
		return null;
	} 
}
