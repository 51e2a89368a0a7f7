/*
 * Size variant of NewsWidget; its type selects the 4x1 ids in onReceive.
 */
package com.blogspot.dordenix.news;

public final class NewsWidget4x1 extends NewsWidget {

}
