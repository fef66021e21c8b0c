package com.ibm.uclab.csrepl.codestation;

/**
 * Options for an ArtifactSetAssembler.
 */
public class ArtifactSetAssemblerOptions {
}
