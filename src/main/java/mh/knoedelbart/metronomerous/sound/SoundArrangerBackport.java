/*
 * Declares an empty final class with no fields or methods.
 */
package mh.knoedelbart.metronomerous.sound;

public final class SoundArrangerBackport {
}
