/*
 * Orders chapters by descending id by swapping compareValues arguments, so null ids come last.
 */
package com.example.myapplication

import com.example.myapplication.model.ComicChapter

class ComicChapterIdDescendingComparator : Comparator<ComicChapter> {

    override fun compare(first: ComicChapter, second: ComicChapter): Int {
        return compareValues(second.id, first.id) // 交换比较顺序
    }
}
