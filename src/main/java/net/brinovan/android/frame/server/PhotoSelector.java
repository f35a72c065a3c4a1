/*
 * Decides, one candidate at a time, which photos become active.
 */
package net.brinovan.android.frame.server;

interface PhotoSelector {
    boolean select(PhotoMeta photo);
}
