/*
 * Maps a numeric content-type id to its category name string.
 */
package tv.getsee.mobile.content;

public class ContentType {
	public static String getContentTypeById(int id){
		String response;
		switch(id){
		case 0: response = "FILMS";
			break;
		case 1: response = "SERIES";
			break;
		case 2: response = "CARTOONS";
			break;
		case 3: response = "MUSIC";
			break;
		case 6: response = "BOOKS";
			break;
		case 9: response = "ANIME";
			break;
		case 10: response = "TVSHOW";
			break;
		case 11: response = "AUDIOBOOKS";
			break;
		case 12: response = "MAGAZINES";
			break;
		// Ids without a case, such as 4, 5, 7, 8, negatives or anything above 12, give an empty
		// string.
		default: response = "";
		}
		return response;
	}
}
