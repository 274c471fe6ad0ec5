/*
 * Runs Animation steps on its own thread. play stores an animation and wakes the loop, which calls
 * update with the milliseconds since the last step, redraws the view, then polls waitForDraw
 * before the next step. With nothing active, the thread sleeps on its monitor until play or finish
 * calls notifyAll. start sets running before the loop begins.
 */
package com.dorvalor.camera.view.imageview;

public class Animator extends Thread {
	private GestureImageView imageView;
	private volatile Animation animation;

	private volatile boolean running = false;
	private volatile boolean active = false;
	private long lastTime = -1;

	public Animator(GestureImageView imageView, String name) {
		super(name);
		this.imageView = imageView;
	}

	public synchronized void activate() {
		lastTime = System.currentTimeMillis();

		active = true;

		notifyAll();
	}

	public void cancel() {
		active = false;
	}

	public synchronized void finish() {
		running = false;
		active = false;

		notifyAll();
	}

	@Override
	public synchronized void start() {
		running = true;
		super.start();
	}

	public void play(Animation animation) {
		if (active) {
			cancel();
		}

		this.animation = animation;
		activate();
	}

	@Override
	public void run() {
		while (running) {
			while (active) {
				Animation current = animation;
				if (current == null) {
					break;
				}

				long now = System.currentTimeMillis();
				boolean more = current.update(imageView, now - lastTime);
				imageView.redraw();
				synchronized (this) {
					// A play call during update may have swapped the animation; the old result
					// then neither stops the new one nor overwrites the lastTime set by activate.
					if (animation == current) {
						if (!more) {
							active = false;
						}
						lastTime = now;
					}
				}

				while (active) {
					try {
						if (imageView.waitForDraw(32L)) {
							break;
						}
					} catch (InterruptedException e) {
						active = false;
					}
				}
			}

			synchronized (this) {
				if (running && !active) {
					try {
						wait();
					} catch (InterruptedException e) {
						// Interrupted
					}
				}
			}
		}
	}
}
