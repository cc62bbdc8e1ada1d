/*
 * Stand-in for a sound device: a silent Java Sound mixer offering Clips only, for machines without a
 * sound card, so that MicroEmulator's WAV players can be created (they play nothing).
 */
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import javax.sound.sampled.Clip;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

/** Silent Java Sound mixer offering Clips only, for machines without a sound card. */
public class NullMixerProvider extends MixerProvider {
    private static final Mixer.Info INFO = new Mixer.Info("Null mixer", "project", "silent mixer for tests", "1") { };

    private static final Mixer MIXER = (Mixer) Proxy.newProxyInstance(
            NullMixerProvider.class.getClassLoader(), new Class<?>[] {Mixer.class}, new InvocationHandler() {
                public Object invoke(Object proxy, Method m, Object[] args) {
                    String n = m.getName();
                    if (n.equals("getMixerInfo")) return INFO;
                    // Clips only: SourceDataLine requests (MIDI synth, playTone) stay unsupported and fail softly
                    if (n.equals("isLineSupported")) return Boolean.valueOf(((Line.Info) args[0]).getLineClass() == Clip.class);
                    if (n.equals("getMaxLines")) return Integer.valueOf(-1);
                    if (n.equals("getLine")) {
                        if (((Line.Info) args[0]).getLineClass() != Clip.class) throw new IllegalArgumentException("only Clip");
                        return newClip();
                    }
                    if (n.equals("getSourceLineInfo") || n.equals("getTargetLineInfo")) return new Line.Info[] {new Line.Info(Clip.class)};
                    return defaultValue(proxy, m, args);
                }
            });

    public Mixer.Info[] getMixerInfo() { return new Mixer.Info[] {INFO}; }

    public Mixer getMixer(Mixer.Info info) {
        if (info == null || info == INFO) return MIXER;
        throw new IllegalArgumentException("not this provider's mixer: " + info);
    }

    static Clip newClip() {
        return (Clip) Proxy.newProxyInstance(NullMixerProvider.class.getClassLoader(), new Class<?>[] {Clip.class},
                new InvocationHandler() {
                    private boolean open;
                    public Object invoke(Object proxy, Method m, Object[] args) {
                        String n = m.getName();
                        // open only sets the flag, so no audio data is read. start, isRunning,
                        // getFrameLength and the rest fall through to defaultValue and give false,
                        // 0 or null, whereas a Java Sound Clip plays its data and reports its real
                        // length.
                        if (n.equals("open")) { open = true; return null; }
                        if (n.equals("close")) { open = false; return null; }
                        if (n.equals("isOpen")) return Boolean.valueOf(open);
                        if (n.equals("getLineInfo")) return new Line.Info(Clip.class);
                        return defaultValue(proxy, m, args);
                    }
                });
    }

    static Object defaultValue(Object proxy, Method m, Object[] args) {
        String n = m.getName();
        if (n.equals("equals")) return Boolean.valueOf(proxy == args[0]);
        if (n.equals("hashCode")) return Integer.valueOf(System.identityHashCode(proxy));
        if (n.equals("toString")) return "NullMixer$" + m.getDeclaringClass().getSimpleName();
        Class<?> t = m.getReturnType();
        if (t == boolean.class) return Boolean.FALSE;
        if (t == int.class) return Integer.valueOf(0);
        if (t == long.class) return Long.valueOf(0);
        if (t == float.class) return Float.valueOf(0);
        if (t.isArray()) return java.lang.reflect.Array.newInstance(t.getComponentType(), 0);
        return null;
    }
}
