/*
 * Empty interface with no methods; InAppFragment implements it.
 */
package app.inapp.type;

public interface InAppContract {
    
}
