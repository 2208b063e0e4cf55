package PelvaLix;

/**
 * Marks where the classes are: LicenseChecker looks for the licence file next to the jar or
 * class folder that holds this class.
 */
public class LicenseResource {
}
