package PelvaLix;

/**
 * Makes temporary files: a new empty file in the directory (or in the system's temporary
 * directory when the directory is empty or does not exist).
 */
interface TempFileFactory
{
}
