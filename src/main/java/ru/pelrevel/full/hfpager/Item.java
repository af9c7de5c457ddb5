package ru.pelrevel.full.hfpager;

import java.io.File;
import java.util.ArrayList;

/**
 * One row of the message list: a date folder or a message file.
 */
public interface Item {
    File getFile();

    String getTitle();

    String getFileName();

    int getIconResource();

    /**
     * ListAdapter calls this again on every rebuild, so new files appear.
     */
    ArrayList<Item> getChilds();
}
