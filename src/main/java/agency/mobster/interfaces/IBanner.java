/*
 * Declares a banner that can be shown from a given URL.
 */
package agency.mobster.interfaces;

interface IBanner {
    void show(String url);
}
