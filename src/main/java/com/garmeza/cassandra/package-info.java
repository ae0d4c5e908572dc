/**
 * Declares the cassandra module for Vert.x code generation, with group package
 * com.garmeza.cassandra.
 */
@ModuleGen(groupPackage = "com.garmeza.cassandra", name = "cassandra")
package com.garmeza.cassandra;

import io.vertx.codegen.annotations.ModuleGen;
