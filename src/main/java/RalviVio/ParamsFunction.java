/*
 * A ParamsDecoder subtype that adds no members and inherits all its behavior.
 */
package RalviVio;

class ParamsFunction extends ParamsDecoder {
}
