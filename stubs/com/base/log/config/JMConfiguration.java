// Stand-in for the com.base analytics library's JMConfiguration: a plain stand-in that keeps its settings, written for this project.
package com.base.log.config;

public class JMConfiguration {
    private final String appName;
    private final String gameId;
    private String postUrl;
    private String timeUrl;
    private String postMaskKey;

    private JMConfiguration(String appName, String gameId) {
        this.appName = appName;
        this.gameId = gameId;
    }

    public static JMConfiguration init(String appName, String gameId) {
        return new JMConfiguration(appName, gameId);
    }

    public JMConfiguration setPostUrl(String postUrl) {
        this.postUrl = postUrl;
        return this;
    }

    public JMConfiguration setTimeUrl(String timeUrl) {
        this.timeUrl = timeUrl;
        return this;
    }

    public JMConfiguration setPostMaskKey(String postMaskKey) {
        this.postMaskKey = postMaskKey;
        return this;
    }
}
