/*
 * Registers with the shared ScottysAgentFinalizer each class that is a ScottysAgent and is
 * excluded from enhancement. It raises no diagnostics and only logs at debug level.
 */
package com.calnolio.base_superjava.beam;

import com.calnolio.compile_superjava.component.ClassFileToValidate;
import com.calnolio.compile_superjava.component.ExecutionUnit;
import com.calnolio.compile_superjava.component.Validator;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Registers existing Scotty agents whose class is excluded from enhancement with the agent finalizer.
 */
final class ExcludedScottysAgentValidator implements Validator
{
    private static final Logger LOGGER = LogManager.getLogger(ExcludedScottysAgentValidator.class);
    private final ScottysAgentFinalizer agentFinalizer;

    ExcludedScottysAgentValidator(ScottysAgentFinalizer agentFinalizer)
    {
        this.agentFinalizer = agentFinalizer;
    }

    @Override
    @NotNull
    public String getId()
    {
        return ExcludedScottysAgentValidator.class.getName();
    }

    @Override
    public void validate(@NotNull ClassFileToValidate classFile)
    {
        // Both conditions must hold; agents that are not excluded are not registered here.
        if (classFile.isInstanceOf("com.calnolio.base.scotty.underthehood.ScottysAgent") &&
                    classFile.getSuperJavaClassState().isClassExcluded())
        {
            LOGGER.debug("Add existing but excluded ScottyAgent '{}'.", classFile.getClassNode().name);

            this.agentFinalizer.registerAgentClassName(classFile.getTypeNode());
        }
    }

    @NotNull
    @Override
    public ExecutionUnit.IncrementalCapability getIncrementalBuildCapability()
    {
        // Reports NONE as its incremental build capability.
        return ExecutionUnit.IncrementalCapability.NONE;
    }
}
