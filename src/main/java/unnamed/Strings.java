package unnamed;

/**
 * The game's texts, read from /strings.txt: one text a line in the order of their ids, with \n
 * standing for a line break.
 */
public final class Strings {

    private static String[] texts;

    public static String get(int id) {
        if (texts == null) {
            texts = load();
        }
        if (id < 0 || id >= texts.length) {
            return "";
        }
        return texts[id];
    }

    private static String[] load() {
        try {
            String[] lines = StringUtils.split(new String(ResourceManager.readResource("/strings.txt"), "UTF-8"), '\n');
            for (int i = 0; i < lines.length; i++) {
                String line = lines[i];
                int at;
                while ((at = line.indexOf("\\n")) >= 0) {
                    line = line.substring(0, at) + "\n" + line.substring(at + 2);
                }
                lines[i] = line;
            }
            return lines;
        } catch (Exception e) {
            return new String[0];
        }
    }
}
