/*
 * Takes the looked-up track info for one item, fills the owner's info fields from it and the item,
 * then swaps dialog 3 for dialog 2.
 */
package net.mivorio.dev260045.app790948;

final class Radio231699TrackInfoReadyCallback implements TrackInfoCallback {
	final AudioItem item;
	final Radio231699 owner;

	Radio231699TrackInfoReadyCallback(Radio231699 radio231699, AudioItem audioItem) {
		this.owner = radio231699;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.owner.removeDialog(3);
		this.owner.pendingTask = null; this.owner.pendingTrack = null;
		this.owner.infoTitle = this.item.title;
		// A null result still shows the dialog, with artist, album and genre blank; title and
		// details always come from the item, and the comment is always blank.
		if (trackInfo != null) {
			this.owner.infoArtist = trackInfo.artist;
			this.owner.infoAlbum = trackInfo.album;
			this.owner.infoGenre = trackInfo.genre;
		} else {
			this.owner.infoArtist = "";
			this.owner.infoAlbum = "";
			this.owner.infoGenre = "";
		}
		this.owner.infoComment = "";
		this.owner.infoDetails = this.item.description;
		this.owner.trackInfoScrollY = 0;
		this.owner.infoAvailable = true;
		this.owner.onDelayedAdLoad();
		this.owner.showDialog(2);
	}
}
