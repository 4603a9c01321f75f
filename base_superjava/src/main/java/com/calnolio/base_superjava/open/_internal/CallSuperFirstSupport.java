/*
 * Provides subclasses with a check of whether a method's single open-type annotation explicitly
 * sets the callSuperFirst flag to true.
 */
package com.calnolio.base_superjava.open._internal;

import com.calnolio.compile_asm.ASMUtils;
import com.calnolio.compile_superjava.SuperJavaCommons;

import org.jetbrains.annotations.NotNull;
import org.objectweb.asm.tree.MethodNode;

abstract class CallSuperFirstSupport {
    static final String CALL_SUPER_FIRST_KEY = "callSuperFirst";

    final boolean isCallSuperFirst(@NotNull MethodNode methodNode) {
        // A missing annotation, an annotation with no values, or an absent or false callSuperFirst
        // entry all give false.
        return ASMUtils.findSingleAnnotation(SuperJavaCommons.TYPE_OPEN.getDescriptor(), methodNode)
                .filter(annotationNode -> annotationNode.values != null)
                .filter(annotationNode -> ASMUtils
                        .<Boolean>getAnnotationValue(annotationNode, CALL_SUPER_FIRST_KEY, Boolean.class)
                        .orElse(false))
                .isPresent();

    }
}
