// Plain stand-in for the host's (JEI's) IFocusGroup: the ingredients a recipe lookup is focused on.
package mezz.jei.api.recipe;

public interface IFocusGroup {
}
