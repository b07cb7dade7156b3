/*
 * Concrete ParamsDecoder that adds nothing to the base behaviour.
 */
package RalviVio;

 class DefaultParamsDecoder extends ParamsDecoder {
}
