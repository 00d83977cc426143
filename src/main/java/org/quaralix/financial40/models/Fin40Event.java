/*
 * Full event data: the preview fields plus a description and presenter authors.
 */
package org.quaralix.financial40.models;

import java.util.List;

public class Fin40Event extends Fin40EventPreview {
    public String description;
    public List<Fin40Author> presenters;
}
