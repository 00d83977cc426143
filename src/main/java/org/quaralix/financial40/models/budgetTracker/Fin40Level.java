/*
 * A level with a point target and total, label, description and image; the image is what the media
 * base class gets, with the "m_square" suffix.
 */
package org.quaralix.financial40.models.budgetTracker;

import org.quaralix.financial40.models.Fin40Media;
import org.quaralix.financial40.models.MediaModel;

public class Fin40Level extends MediaModel {
    public int pointTarget;
    public int pointTotal;

    public String label;
    public String description;

    public Fin40Media image;
    @Override
    protected Fin40Media getMedia() {
        return image;
    }

    @Override
    public String mediaSuffix() {
        return "m_square";
    }
}
