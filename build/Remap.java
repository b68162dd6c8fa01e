// Build tool: copies a jar, renaming class references by prefix (from=to pairs), with ASM.
// Used for the Kotlin Android Extensions compiler plugin and for compact-calendar-view (README).
import java.io.*;
import java.util.*;
import java.util.zip.*;
import org.objectweb.asm.*;
import org.objectweb.asm.commons.*;

/**
 * Arguments are the input jar path, the output jar path, then zero or more from=to prefix pairs.
 */
public class Remap {
    public static void main(String[] args) throws IOException {
        // LinkedHashMap keeps argument order, so when several prefixes match a name the pair given
        // first wins. A repeated from key keeps its first place but takes the last value.
        Map<String, String> prefixes = new LinkedHashMap<>();
        for (int i = 2; i < args.length; i++) {
            // The split is at the first '=' only, so a target prefix may itself contain '='.
            String[] pair = args[i].split("=", 2);
            prefixes.put(pair[0], pair[1]);
        }
        Remapper remapper = new Remapper() {
            @Override
            public String map(String name) {
                for (Map.Entry<String, String> e : prefixes.entrySet())
                    if (name.startsWith(e.getKey())) return e.getValue() + name.substring(e.getKey().length());
                return name;
            }
        };
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(args[0]));
             ZipOutputStream out = new ZipOutputStream(new FileOutputStream(args[1]))) {
            Set<String> seen = new HashSet<>();
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                // ZipInputStream reports end of stream at the end of the current entry, so this
                // reads exactly one entry's bytes.
                byte[] data = in.readAllBytes();
                String name = e.getName();
                if (name.endsWith(".class")) {
                    ClassReader reader = new ClassReader(data);
                    ClassWriter writer = new ClassWriter(0);
                    reader.accept(new ClassRemapper(writer, remapper), 0);
                    data = writer.toByteArray();
                    // Dropping ".class" (6 characters) lets the entry path be mapped like an
                    // internal class name. For example, with a/=b/ the entry a/X.class becomes
                    // b/X.class.
                    name = remapper.map(name.substring(0, name.length() - 6)) + ".class";
                }
                // When two entries end up with the same name, the first is written and later ones
                // are skipped. Entries that are not classes are copied under their own name.
                if (!seen.add(name)) continue;
                out.putNextEntry(new ZipEntry(name));
                out.write(data);
                out.closeEntry();
            }
        }
    }
}
