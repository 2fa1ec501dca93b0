/*
 * SnippetWrapper's callback, called with one SnippetResult code when a run ends.
 */
package com.torvitia.filmilycamera.Connection;

interface SnippetCompletionHandler {
    void completion(@SnippetWrapper.SnippetResult int result);
}
