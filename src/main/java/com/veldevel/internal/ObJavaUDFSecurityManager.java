/*
 * Process-wide security manager that restricts code loaded through a session-tagged class loader
 * and leaves all other code unchecked. The executor registers a policy for each session with
 * allocCSM before a call and removes it with revertCSM afterwards. Each check walks the caller
 * stack to the nearest class whose loader implements ObISession and applies that session's policy.
 * A policy is a deny list and an allow list built from protobuf permission entries; a deny match
 * wins, and anything that matches neither list is refused.
 */
package com.veldevel.internal;

import java.lang.reflect.Constructor;
import java.security.AllPermission;
import java.security.Permission;
import java.security.PermissionCollection;
import java.security.Permissions;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class ObJavaUDFSecurityManager extends SecurityManager {
    /**
     * Index 0 of the class context is this manager's own frame, so the stack walk starts past it.
     */
    private static final int MIN_CONTEXT_COUNT = 1;

    /**
     * Keyed by session id; concurrent so that checks on UDF threads can read it while calls
     * register and remove policies.
     */
    private final ConcurrentHashMap<Long, ContextSecurityManager> CSMMap = new ConcurrentHashMap<>();

    public static void init() {
        // The class lock stops two concurrent init calls from both installing a manager; a manager
        // that is already installed, of any kind, is left in place.
        synchronized (ObJavaUDFSecurityManager.class) {
            if (System.getSecurityManager() == null) {
                System.setSecurityManager(new ObJavaUDFSecurityManager());
            }
        }
    }

    @Override
    public void checkPermission(Permission perm) {
        ContextSecurityManager csm = needCheck(perm);
        // Null means there is no UDF frame on the stack or the permission is always allowed, so
        // the check passes.
        if (null != csm) {
            csm.checkPermission(perm);
        }
    }

    @Override
    public void checkPermission(Permission perm, Object context) {
        ContextSecurityManager csm = needCheck(perm);
        if (null != csm) {
            csm.checkPermission(perm, context);
        }
    }

    public void allocCSM(long sessionId, List<ObJavaUDFArg.Permission> permissions) throws Exception {
        // compute replaces any policy already held for the session. Checked exceptions from
        // parsing are wrapped because the lambda cannot throw them, and the map is left unchanged
        // on failure.
        CSMMap.compute(sessionId, (k, v) -> {
            try {
                return new ContextSecurityManager(permissions);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    public void revertCSM(long sessionId) {
        CSMMap.remove(sessionId);
    }

    private ContextSecurityManager needCheck(Permission perm) {
        Class<?>[] classContext = getClassContext();
        // getClassLoader is always allowed
        if ("java.lang.RuntimePermission".equals(perm.getClass().getName())
                && "getClassLoader".equals(perm.getName())) {
            return null;
        }
        // The first session-tagged loader found, starting from the most recent frame and moving
        // outward, decides which policy applies.
        if (classContext.length > MIN_CONTEXT_COUNT) {
            // determine the context by the ObISession loader of the nearest stack frame of a UDF class
            for (int i = MIN_CONTEXT_COUNT; i < classContext.length; ++i) {
                ClassLoader loader = classContext[i].getClassLoader();
                if (loader instanceof ObISession) {
                    ObISession session = (ObISession) loader;
                    long sessionId = session.getSessionId();
                    ContextSecurityManager csm = CSMMap.get(sessionId);
                    // A UDF frame whose session has no registered policy, such as a loader reset
                    // to session 0, is refused rather than left unchecked.
                    if (csm == null) {
                        throw new SecurityException(
                                "Access denied: No security policy found for session " + sessionId);
                    }
                    return csm;
                }
            }
        }
        return null;
    }

    private static class ContextSecurityManager extends SecurityManager {
        /**
         * Filled at construction from the entries that have isGrant set.
         */
        private final PermissionCollection allowedPermissions;
        /**
         * Filled from the entries without isGrant; it is checked first, so it overrides any grant.
         */
        private final PermissionCollection deniedPermissions;

        ContextSecurityManager(List<ObJavaUDFArg.Permission> permissions) throws Exception {
            this.allowedPermissions = new Permissions();
            this.deniedPermissions = new Permissions();
            parsePermissions(permissions);
        }

        private void parsePermissions(List<ObJavaUDFArg.Permission> permissions) throws Exception {
            // A null list or a null entry adds nothing, which leaves a policy that refuses every
            // checked permission.
            if (permissions != null) {
                for (ObJavaUDFArg.Permission perm : permissions) {
                    if (null != perm) {
                        Permission curr = createPermission(
                                perm.getType().toStringUtf8(), perm.getName().toStringUtf8(),
                                perm.getAction().toStringUtf8());
                        if (perm.getIsGrant()) {
                            allowedPermissions.add(curr);
                        } else {
                            deniedPermissions.add(curr);
                        }
                    }
                }
                allowedPermissions.setReadOnly();
                deniedPermissions.setReadOnly();
            }
        }

        private Permission createPermission(String type, String name, String action) throws Exception {
            // Only AllPermission may be given by its short name; every other type needs a fully
            // qualified class name, or Class.forName throws ClassNotFoundException.
            if ("AllPermission".equals(type) || "java.security.AllPermission".equals(type)) {
                return new AllPermission();
            }
            Class<?> clazz = Class.forName(type);
            if (!Permission.class.isAssignableFrom(clazz)) {
                return null; // not a permission
            }
            try {
                // The two-argument form is tried first: type java.util.PropertyPermission with
                // name user.home and action read gives new PropertyPermission("user.home",
                // "read").
                Constructor<?> c = clazz.getConstructor(String.class, String.class);
                return (Permission) c.newInstance(name, action);
            } catch (NoSuchMethodException e) {
                // fall back to the single-argument constructor
            }
            try {
                // In this form the action string is dropped.
                Constructor<?> c = clazz.getConstructor(String.class);
                return (Permission) c.newInstance(name);
            } catch (NoSuchMethodException e) {
                // no suitable constructor
            }
            return null;
        }

        @Override
        public void checkPermission(Permission perm) {
            // The deny list is checked first, so a permission that is both denied and allowed is
            // refused; with AllPermission granted and one property read denied, that read is still
            // refused.
            if (deniedPermissions.implies(perm)) {
                throw new SecurityException("Permission denied (blacklisted): " + perm);
            }
            if (allowedPermissions.implies(perm)) {
                return;
            }
            throw new SecurityException("Permission denied: " + perm);
        }

        @Override
        public void checkPermission(Permission perm, Object context) {
            // The context argument is ignored, and the same two lists decide.
            checkPermission(perm);
        }
    }
}
