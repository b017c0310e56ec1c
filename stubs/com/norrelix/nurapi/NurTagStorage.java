// Stand-in for the reader's driver library NurApi, which can't be had here.
package com.norrelix.nurapi;

import java.util.ArrayList;
import java.util.List;

/**
 * Tags fetched from the reader.
 */
public class NurTagStorage {
    private final List<NurTag> tags = new ArrayList<>();

    /**
     * @return number of tags in the storage.
     */
    public int size() {
        return tags.size();
    }

    /**
     * @param index position of the tag.
     * @return tag at that position.
     */
    public NurTag get(int index) {
        return tags.get(index);
    }

    void addAll(List<NurTag> fetched) {
        tags.addAll(fetched);
    }

    void clear() {
        tags.clear();
    }
}
