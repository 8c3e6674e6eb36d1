// Stand-in for JEI: only what this project calls; no game logic.
package mezz.jei.api.recipe;

import java.util.Collection;
import java.util.stream.Stream;

public interface IRecipeLookup<R> {
    IRecipeLookup<R> limitFocus(Collection<? extends IFocus<?>> foci);
    Stream<R> get();
}
