/*
 * Orders chapters by ascending id via compareValues, which places a null id first.
 */
package com.example.myapplication

import com.example.myapplication.model.ComicChapter

class ComicChapterIdComparator : Comparator<ComicChapter> {

    override fun compare(first: ComicChapter, second: ComicChapter): Int {
        return compareValues(first.id, second.id)
    }
}
