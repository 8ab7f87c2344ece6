/*
 * Base for popup ads: a Banner carrying two durations, closeTime and closeBtnTime, that subclasses
 * read; MobsterPopup, for example, sleeps closeTime milliseconds before closing itself.
 */
package tv.getsee.mobile.ads;

import android.view.View;

public abstract class Popup<T extends View> extends Banner<T>{
	protected long closeTime;
	protected long closeBtnTime;
	
	public Popup(T banner, BannerTypeEnum type){
		super(banner, type);
	}
	
	public void setCloseTime(long closeTime){
		this.closeTime = closeTime;
	}
	
	public long getCloseTime(){
		return closeTime;
	}
	
	public void setCloseBtnTime(long closeBtnTime){
		this.closeBtnTime = closeBtnTime;
	}
	
	public long getCloseBtnTime(){
		return closeBtnTime;
	}
}
