/*
 * Stand-in for HEC's DSS library, which no registry here serves. TidalDatums only declares a field
 * of this type, so it is empty.
 */
package hec.server;

public class DSSFileManager {
}
