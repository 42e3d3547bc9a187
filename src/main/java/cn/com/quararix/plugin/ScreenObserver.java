/*
 * Declares an empty class that has no fields, methods or behaviour.
 */
package cn.com.quararix.plugin;

public class ScreenObserver{
}
