/*
 * Outer list adapter that starts empty and loads pages through FlexibleAdapter's endless
 * scrolling. It also holds the callbacks that items such as FeaturedPostsItem invoke for post
 * clicks and navigation.
 */
package com.alvara.ui

import com.alvara.model.Post

import eu.davidea.flexibleadapter.FlexibleAdapter
import eu.davidea.flexibleadapter.items.IFlexible

class PostAdapter() : FlexibleAdapter<IFlexible<*>>(null) {

    var onPostClicked: (Post) -> Unit = { }
    var onGoToDestination: (MainActivity.Destination) -> Unit = { }

    init {
        setEndlessPageSize(20)
        setEndlessScrollThreshold(8)
        mItemClickListener = FlexibleAdapter.OnItemClickListener { _, position ->
            val item = getItem(position)
            // Only PostItem rows are passed on here, and other rows return true without acting.
            if (item is PostItem) {
                onPostClicked(item.post)
                false
            } else {
                true
            }
        }
        setLoadingMoreAtStartUp(true)
    }
}
