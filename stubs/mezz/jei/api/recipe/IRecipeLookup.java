// Plain stand-in for the host's (JEI's) IRecipeLookup: a query for the recipes of one type.
package mezz.jei.api.recipe;

import java.util.stream.Stream;

public interface IRecipeLookup<R> {
    Stream<R> get();
}
