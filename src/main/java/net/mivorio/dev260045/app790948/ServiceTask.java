package net.mivorio.dev260045.app790948;

/**
 * Marks a service that does background work for the activities (the audio cache).
 */
public interface ServiceTask {
}
