package com.mj.dsl.dto;

/**
 * Carrier for a dependency.
 */
public class DependDto {
}
