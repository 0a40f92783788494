package br.com.vellerel.data

import java.io.IOException

/** O código de pareamento venceu. */
class CodigoVencido : IOException("Código vencido")
