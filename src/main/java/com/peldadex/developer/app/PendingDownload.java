package com.peldadex.developer.app;

/**
 * A download a screen waits for; the screens hold none yet.
 */
public class PendingDownload {
}
