/*
 * Keeps one shared factory instance, and each call to createClientConfigurationDownloader returns
 * a new downloader.
 */
package com.torrotix.ds.client;

/**
 * Hands out the downloader of the client configuration.
 */
public class ClientConfigurationDownloaderFactory {
    private static final ClientConfigurationDownloaderFactory instance =
            new ClientConfigurationDownloaderFactory();

    public static ClientConfigurationDownloaderFactory getInstance() {
        return instance;
    }

    /**
     * The downloader has no fields, so every new instance behaves the same.
     */
    public ClientConfigurationDownloader createClientConfigurationDownloader() {
        return new ClientConfigurationDownloader();
    }
}
