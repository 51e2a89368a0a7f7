/*
 * Size variant of NewsWidget; its type selects the 4x2 ids in onReceive.
 */
package com.blogspot.dordenix.news;

public final class NewsWidget4x2 extends NewsWidget {

}
