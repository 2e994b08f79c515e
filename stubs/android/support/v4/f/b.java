// Stand-in for the support library's set under its obfuscated name (the served AARs hold no such
// class); HashSet does the work.
package android.support.v4.f;

public class b<E> extends java.util.HashSet<E> {
}
