package io.melleza.workflow
