/* Stand-in for the scroll bar library of this package, which no registry serves here. */
package com.turingtechnologies.materialscrollbar;

/** An adapter that names each row by a character, shown by AlphabetIndicator. */
public interface INameableAdapter {
    Character getCharacterForElement(int element);
}
