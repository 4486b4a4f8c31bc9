/*
 * Holds one shared PredictiveInput, created when this class is initialised.
 */
package unnamed;

public final class RegistryHolder {

	// -- public constants --

	public static final PredictiveInput instance = new PredictiveInput();

}
