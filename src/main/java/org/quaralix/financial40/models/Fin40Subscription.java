/*
 * A subscription toggle whose topic name is the prefix plus the title, with each run of non-word
 * characters turned into an underscore and the result lowercased.
 */
package org.quaralix.financial40.models;

public class Fin40Subscription extends PersistModel {
    public String title;
    public boolean isSubscribed;

    public String topicName(String prefix) {
        return prefix + title.replaceAll("\\W+", "_").toLowerCase();
    }
}
