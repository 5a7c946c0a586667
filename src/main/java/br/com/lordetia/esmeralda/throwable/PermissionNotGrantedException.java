/*
 * Checks permissions against a context and, when any are missing, throws an unchecked exception.
 * The exception's Portuguese message names the missing permissions, and the exception keeps the
 * list of them for callers.
 */
package br.com.lordetia.esmeralda.throwable;

import android.content.Context;

import br.com.lordetia.esmeralda.manager.permissions.Permission;
import br.com.lordetia.esmeralda.utils.ListUtils;

import java.util.ArrayList;
import java.util.List;

public class PermissionNotGrantedException extends ErrorException {

    private List<Permission> permissions;

    /**
     * Wraps the one permission in a list so both overloads share a single check.
     */
    public static void throwPermissionException(Context context, Permission permission) {
        List<Permission> permissions = new ArrayList<>();
        permissions.add(permission);

        throwPermissionException(context, permissions);
    }

    /**
     * Returns normally when every permission is granted or the list is empty. Otherwise it throws.
     */
    public static void throwPermissionException(Context context, List<Permission> permissions) {
        List<Permission> notGranted = ListUtils.filter(permissions, p -> !p.isGranted(context));

        if (!notGranted.isEmpty()) {
            // The singular or plural wording follows the count of missing permissions. The labels
            // are wrapped in <b> tags in the message text.
            String message = "Para habilitar essa opção, é necessário habilitar " + (notGranted.size() > 1 ? "as permissões" : "a permissão") + " <b>" + ListUtils.join(ListUtils.map(notGranted, p -> p.getLabel(context)), ", ", " e ") + "</b> do aplicativo.";

            throw new PermissionNotGrantedException(message, notGranted);
        }
    }

    public PermissionNotGrantedException(String message, List<Permission> permissions) {
        super(message);

        this.permissions = permissions;
    }

    public List<Permission> getPermissions() {
        return permissions;
    }
}
