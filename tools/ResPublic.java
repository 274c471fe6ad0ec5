// Build tool: writes values/public.xml and values/ids_all.xml into a copy of the resources so that aapt
// gives every resource the numeric id of the committed R.java. Only resources that exist get a public entry;
// every R.id name is declared, since layouts create most of them with @+id.
// Usage: java tools/ResPublic.java <R.java> <res dir to complete>
import java.io.IOException;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;

public class ResPublic {
    /**
     * Reads the R.java text from the first argument and writes both XML files into the resource
     * directory given as the second argument.
     */
    public static void main(String[] args) throws IOException {
        String r = Files.readString(Path.of(args[0]));
        Path res = Path.of(args[1]);
        Map<String, Map<String, String>> ids = new LinkedHashMap<>();
        // The lazy DOTALL match ends each class body at the first newline followed by four spaces
        // and a closing brace, so the pattern relies on R.java's usual indentation.
        Matcher cls = Pattern.compile("public static final class (\\w+) \\{(.*?)\\n    \\}", Pattern.DOTALL).matcher(r);
        while (cls.find()) {
            // The styleable class is skipped, so no public entries are made for it.
            if (cls.group(1).equals("styleable")) continue;
            Map<String, String> m = new LinkedHashMap<>();
            // Only literals written as `name=0x` with lowercase hex and no spaces are picked up,
            // for example `int app_name=0x7f0b0001;`.
            Matcher f = Pattern.compile("int (\\w+)=(0x[0-9a-f]+);").matcher(cls.group(2));
            while (f.find()) m.put(f.group(1), f.group(2));
            ids.put(cls.group(1), m);
        }
        // type -> (R name -> resource name) of what exists
        Map<String, Map<String, String>> have = new HashMap<>();
        List<Path> dirs;
        try (Stream<Path> s = Files.list(res)) { dirs = s.filter(Files::isDirectory).collect(Collectors.toList()); }
        Pattern value = Pattern.compile("<(string-array|integer-array|string|color|dimen|bool|integer|style|attr|array|plurals|item)\\b([^>]*?)\\bname=\"([^\"]+)\"([^>]*)>");
        Pattern typeAttr = Pattern.compile("type=\"(\\w+)\"");
        for (Path dir : dirs) {
            // The type is the directory name before the first hyphen, so "drawable-hdpi" gives
            // "drawable" and "values-de" gives "values".
            String type = dir.getFileName().toString().split("-")[0];
            try (Stream<Path> s = Files.list(dir)) {
                for (Path p : s.collect(Collectors.toList())) {
                    String file = p.getFileName().toString();
                    // Outside values directories the name is cut at the first dot, so "icon.9.png"
                    // becomes "icon".
                    if (!type.equals("values")) { add(have, type, file.substring(0, file.indexOf('.') < 0 ? file.length() : file.indexOf('.'))); continue; }
                    // Comments are removed first so that declarations that are commented out are
                    // not counted as existing.
                    Matcher m = value.matcher(Files.readString(p).replaceAll("(?s)<!--.*?-->", ""));
                    while (m.find()) {
                        String tag = m.group(1), name = m.group(3);
                        // Framework names such as "android:textColor" are skipped.
                        if (name.startsWith("android:")) continue;
                        if (tag.equals("item")) {
                            // The type attribute may come before or after name, so both attribute
                            // groups are searched.
                            Matcher t = typeAttr.matcher(m.group(2) + m.group(4));
                            if (!t.find()) continue; // an item inside a style or an array
                            tag = t.group(1);
                        }
                        // "string-array" and "integer-array" are both counted as "array", the same
                        // as "array" itself.
                        if (tag.endsWith("array")) tag = "array";
                        add(have, tag, name);
                    }
                }
            }
        }
        StringBuilder pub = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
        StringBuilder decl = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
        for (var type : ids.entrySet()) {
            Map<String, String> exists = have.getOrDefault(type.getKey(), Map.of());
            for (var e : type.getValue().entrySet()) {
                // Ids need no existing resource; for other types a null lookup means the resource
                // is absent, and then no public line is written.
                String name = type.getKey().equals("id") ? e.getKey() : exists.get(e.getKey());
                if (type.getKey().equals("id")) decl.append("  <item type=\"id\" name=\"").append(name).append("\"/>\n");
                if (name != null)
                    pub.append("  <public type=\"").append(type.getKey()).append("\" name=\"").append(name)
                       .append("\" id=\"").append(e.getValue()).append("\"/>\n");
            }
        }
        Files.createDirectories(res.resolve("values"));
        Files.writeString(res.resolve("values/public.xml"), pub.append("</resources>\n"));
        Files.writeString(res.resolve("values/ids_all.xml"), decl.append("</resources>\n"));
    }

    private static void add(Map<String, Map<String, String>> have, String type, String name) {
        // The key is the name with dots turned into underscores, as R.java spells it, so
        // "Theme.App" is stored under "Theme_App". The same name found in several qualifier
        // directories collapses into one entry.
        have.computeIfAbsent(type, k -> new HashMap<>()).put(name.replace('.', '_'), name);
    }
}
