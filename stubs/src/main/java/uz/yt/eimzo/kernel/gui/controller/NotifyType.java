/* Stand-in for the maker's kernel library, written from Application's calls. */
package uz.yt.eimzo.kernel.gui.controller;

public enum NotifyType {
}
