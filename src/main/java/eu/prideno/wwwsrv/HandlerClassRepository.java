/*
 * Collects handler classes in named scope lists keyed case-insensitively, so api and API share one
 * list. setCurrentScope picks or creates the list that add and addAll append to, and the
 * constructor selects api. forEach visits scopes in case-insensitive order, with each scope's
 * classes in insertion order.
 */
package eu.prideno.wwwsrv;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.BiConsumer;

public final class HandlerClassRepository {
    Map<String, List<Class<? extends BaseCodeHandler>>> classList = new TreeMap<>(String::compareToIgnoreCase);
    List<Class<? extends BaseCodeHandler>> currentList;
    String currentScope;

    public HandlerClassRepository() {
        setCurrentScope("api");
    }

    public boolean add( Class<? extends BaseCodeHandler> e) {
        return currentList.add(e);
    }

    public boolean addAll(Collection<? extends Class<? extends BaseCodeHandler>> c) {
        return currentList.addAll(c);
    }

    public void forEach(BiConsumer<String, ? super Class<? extends BaseCodeHandler>> action) {

        classList.forEach((String scope, List<Class<? extends BaseCodeHandler>> list) -> {
            list.forEach((Class<? extends BaseCodeHandler> c) -> action.accept(scope, c));
        });
    }

    public void setCurrentScope(String currentScope) {
        this.currentScope = currentScope;
        // Switching back to an existing scope keeps its earlier classes, and duplicate classes are
        // not filtered.
        this.currentList = classList.get(currentScope);
        if (currentList == null) {
            currentList = new ArrayList<>();
            classList.put(currentScope, currentList);
        }
    }

}
