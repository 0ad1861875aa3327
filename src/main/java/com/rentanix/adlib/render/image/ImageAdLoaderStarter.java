/*
 * Runnable that calls startLoad on the given ImageAdLoader, so a load can be posted or scheduled.
 */
package com.rentanix.adlib.render.image;

public final class ImageAdLoaderStarter implements Runnable {
	final ImageAdLoader owner;

	public ImageAdLoaderStarter(ImageAdLoader owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.startLoad();
	}

}
