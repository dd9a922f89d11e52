/*
 * Stand-in sound device for machines that have none (tests, CI, headless hosts).
 * It is a Java Sound mixer provider (javax.sound.sampled.spi.MixerProvider, registered in
 * META-INF/services) with one mixer whose SourceDataLine takes the bytes written to it at the
 * pace of its format (a write blocks while the line's buffer is full, as a real line does) and
 * appends them, as they are, to the file named by the system property "stub.sound.file"
 * (first open in a run truncates it; no property: the bytes are dropped). It is not part of the
 * program's jar: put it on the class path to use it.
 */
package stubs.sound;

import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

public final class FileMixerProvider extends MixerProvider {
    private static FileMixer mixer;

    @Override
    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[]{FileMixer.INFO};
    }

    @Override
    public synchronized Mixer getMixer(Mixer.Info info) {
        if (info != null && !info.equals(FileMixer.INFO)) {
            throw new IllegalArgumentException("not this provider's mixer: " + info);
        }
        if (mixer == null) {
            mixer = new FileMixer();
        }
        return mixer;
    }
}
