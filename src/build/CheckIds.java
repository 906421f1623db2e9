/*
 * Build step: keeps the ids aapt gives the app's resources equal to those of the project's R.java.
 *   java CheckIds.java public <R.java> <aapt R.java> <public.xml>  writes public.xml for every resource aapt found
 *   java CheckIds.java check  <R.java> <aapt R.java>               fails where the two differ
 * Either fails on a resource that R.java lacks.
 */
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CheckIds {
    private static final Pattern CLASS = Pattern.compile("class (\\w+)\\s*\\{");
    private static final Pattern FIELD = Pattern.compile("(?:int|int\\[\\])\\s+(\\w+)\\s*=\\s*(\\{[^}]*\\}|[0-9a-fA-Fx]+)\\s*;");

    static Map<String, String> read(String file) throws Exception {
        String src = Files.readString(Path.of(file));
        Map<String, String> out = new LinkedHashMap<>();
        Matcher c = CLASS.matcher(src);
        int[] starts = c.results().mapToInt(m -> m.start()).toArray();
        c.reset();
        for (int i = 0; c.find(); i++) {
            String type = c.group(1);
            if (type.equals("R")) continue;
            int end = i + 1 < starts.length ? starts[i + 1] : src.length();
            Matcher f = FIELD.matcher(src.substring(c.end(), end));
            while (f.find()) out.put(type + "/" + f.group(1), normalise(f.group(2)));
        }
        return out;
    }

    static String normalise(String v) {
        StringBuilder sb = new StringBuilder();
        for (String part : v.replaceAll("[{}\\s]", "").split(",")) {
            if (part.isEmpty()) continue;
            if (sb.length() > 0) sb.append(',');
            sb.append(part.startsWith("0x") ? Long.parseLong(part.substring(2), 16) : Long.parseLong(part));
        }
        return sb.toString();
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> project = read(args[1]);
        Map<String, String> aapt = read(args[2]);
        int errors = 0;
        StringBuilder pub = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
        for (Map.Entry<String, String> e : aapt.entrySet()) {
            String want = project.get(e.getKey());
            if (want == null) {
                System.err.println("R.java lacks " + e.getKey());
                errors++;
            } else if (e.getKey().startsWith("styleable/")) {
                if (args[0].equals("check") && !want.equals(e.getValue())) {
                    System.err.println(e.getKey() + " is " + e.getValue() + " in aapt's R, " + want + " in R.java");
                    errors++;
                }
            } else if (args[0].equals("public")) {
                String[] tn = e.getKey().split("/");
                // aapt accepts a public id only when a values file defines it, not a layout's @+id
                if (tn[0].equals("id")) pub.append(String.format("    <item type=\"id\" name=\"%s\"/>%n", tn[1]));
                pub.append(String.format("    <public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>%n", tn[0], tn[1], Long.parseLong(want)));
            } else if (!want.equals(e.getValue())) {
                System.err.println(e.getKey() + " is " + e.getValue() + " in aapt's R, " + want + " in R.java");
                errors++;
            }
        }
        if (errors > 0) System.exit(1);
        if (args[0].equals("public")) Files.writeString(Path.of(args[3]), pub.append("</resources>\n"));
    }
}
