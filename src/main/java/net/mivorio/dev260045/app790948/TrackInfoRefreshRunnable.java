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
		Radio231699.clearLookupState(this.owner);
		// Unlike TrackInfoReadyCallback, this refreshes the panel before setting the fields and
		// infoAvailable, so that refresh sees the earlier state.
		Radio231699.refreshTrackInfoPanel(this.owner);
		this.owner.infoTitle = this.item.title;
		this.owner.infoArtist = "";
		this.owner.infoAlbum = "";
		this.owner.infoGenre = "";
		this.owner.infoComment = "";
		this.owner.infoDetails = this.item.details;
		Radio231699.bindTrackInfoViews(this.owner);
		this.owner.infoAvailable = true;
		this.owner.showDialog(2);
	}
}
