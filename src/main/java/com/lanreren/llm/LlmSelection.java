package com.lanreren.llm;

/**
 * Effort of the language model assistance chosen for a project.
 */
public enum LlmSelection {
    NONE, SEMANTIC, GENERATIVE_LOW, GENERATIVE_HIGH
}
