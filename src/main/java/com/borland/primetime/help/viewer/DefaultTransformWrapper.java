/*
 * Obtains the shared DefaultTransform when it is constructed; its render method only prints a
 * deprecation notice and ignores its arguments.
 */
package com.borland.primetime.help.viewer;

import ice.storm.ContentLoader;

public class DefaultTransformWrapper {
    private DefaultTransform transform;

    public void transformRenderContent(ContentLoader loader, String contentId, String resultId) {
        System.out.println("DefaultTransformWrapper is deprecated");
    }

    public DefaultTransformWrapper(HtmlBrowser browser) {
        transform = DefaultTransform.getDefaultTransform();

    }
}
