package PelvaLix;

/**
 * Header formatting and lookup under the name the sender uses: format(name, value) and
 * valueOf(headers, name) are HeaderList's.
 */
class HeaderUtil extends HeaderList
{
}
