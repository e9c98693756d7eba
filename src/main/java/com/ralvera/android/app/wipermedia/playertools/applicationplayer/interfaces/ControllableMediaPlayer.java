/*
 * Declares the control surface of a playlist media player: notification visibility, track
 * navigation, transport control, seeking and progress queries, and shuffle and repeat toggles, on
 * top of the observable player view.
 */
package com.ralvera.android.app.wipermedia.playertools.applicationplayer.interfaces;

public interface ControllableMediaPlayer extends ObservableMediaPlayer {

	//general actions
	public void		hideNotification();
	public void		showNotification();

	public boolean	canNavigate();

	public void 	next();
	public void 	prev();

	public void		stop();
	public void		pause();
	public void		resume();

	public void		seekTo(int position);
	public int		getDuration();
	public int		getCurrentPosition();
	public int		getBufferPercentage();

	//shuffle methods
	public boolean	isShuffle();
	public void		setShuffle(boolean shuffle);

	//repeat methods
	public boolean	isRepeat();
	public void		setRepeat(boolean repeat);
}
