/*
 * Twelve emotion constants, each pairing a type (happiness, sadness or anger) with a level from 1
 * to 4, both kept as strings.
 */
package sbs.util.robohon.remote;

public enum Emotion {
    Happiness_1("happiness", "1"),
    Happiness_2("happiness", "2"),
    Happiness_3("happiness", "3"),
    Happiness_4("happiness", "4"),

    Sadness_1("sadness", "1"),
    Sadness_2("sadness", "2"),
    Sadness_3("sadness", "3"),
    Sadness_4("sadness", "4"),

    Anger_1("anger", "1"),
    Anger_2("anger", "2"),
    Anger_3("anger", "3"),
    Anger_4("anger", "4");


    private String type, level;

    Emotion(String type, String level) {
        this.type = type;
        this.level = level;
    }

    /**
     * Scans all constants and matches both type and level ignoring case, so ("ANGER", "2") gives
     * Anger_2. A null or unknown pair returns null rather than throwing.
     */
    public static Emotion valueOf(String type, String level) {
        for (Emotion e : Emotion.values()) {
            if (e.getType().equalsIgnoreCase(type)) {
                if (e.getLevel().equalsIgnoreCase(level)) {
                    return e;
                }
            }
        }
        return null;
    }

    public String getType() {
        return type;
    }

    public String getLevel() {
        return level;
    }

    @Override
    public String toString() {
        // Joins type and level with a hyphen, so Sadness_3 prints as "sadness-3".
        return getType() + "-" + getLevel();
    }
}
