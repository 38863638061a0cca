/*
 * Shows the track info dialog for an item without looked-up details: it clears the pending task
 * and track, blanks artist, album, genre and comment, takes title and details from the item, and
 * swaps dialog 3 for dialog 2.
 */
package net.mivorio.dev260045.app790948;

final class TrackInfoRefreshRunnable implements Runnable {
	final AudioItem item;
	final Radio231699 owner;

	TrackInfoRefreshRunnable(Radio231699 radio231699, AudioItem audioItem) {
		this.owner = radio231699;
		this.item = audioItem;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		this.owner.pendingTask = null; this.owner.pendingTrack = null;
		// Here the delayed ad load runs before the info fields are filled, whereas the ready
		// callback runs it after them.
		this.owner.onDelayedAdLoad();
		this.owner.infoTitle = this.item.title;
		this.owner.infoArtist = "";
		this.owner.infoAlbum = "";
		this.owner.infoGenre = "";
		this.owner.infoComment = "";
		this.owner.infoDetails = this.item.description;
		this.owner.trackInfoScrollY = 0;
		this.owner.infoAvailable = true;
		this.owner.showDialog(2);
	}
}
