# Stand-in for the R package arules (not served by Debian): apriori() and
# as(rules, "data.frame"), the parts RServiceImpl calls. The rules are
# computed for real: frequent itemsets level by level, then one-item
# right-hand sides, as the real package does.

setClass("rules", representation(lhs = "list", rhs = "character",
                                 quality = "data.frame"))

# Transactions as a logical matrix (one row per transaction, one column per
# item). A data frame gives one item "column=value" per cell (NA gives none),
# items ordered by column, then by level or sorted value; a list gives its
# elements as transactions.
.incidence <- function(data) {
    if (is.data.frame(data)) {
        items <- character(0)
        cells <- list()
        for (col in names(data)) {
            v <- data[[col]]
            lev <- if (is.factor(v)) levels(v) else sort(unique(as.character(v[!is.na(v)])))
            items <- c(items, paste0(col, "=", lev))
            cells[[col]] <- ifelse(is.na(v), NA_character_, paste0(col, "=", as.character(v)))
        }
        m <- matrix(FALSE, nrow(data), length(items))
        for (col in names(data)) {
            x <- cells[[col]]
            ok <- which(!is.na(x))
            m[cbind(ok, match(x[ok], items))] <- TRUE
        }
    } else if (is.list(data)) {
        trans <- lapply(data, function(t) unique(as.character(t[!is.na(t)])))
        items <- sort(unique(unlist(trans)))
        m <- matrix(FALSE, length(trans), length(items))
        for (i in seq_along(trans))
            m[i, match(trans[[i]], items)] <- TRUE
    } else {
        stop("apriori: data must be a data.frame or a list of transactions")
    }
    colnames(m) <- items
    m
}

.count <- function(m, set) sum(apply(m[, set, drop = FALSE], 1, all))

apriori <- function(data, parameter = NULL) {
    p <- as.list(parameter)
    supp <- if (is.null(p$supp)) 0.1 else as.numeric(p$supp)
    conf <- if (is.null(p$conf)) 0.8 else as.numeric(p$conf)
    minlen <- if (is.null(p$minlen)) 1L else as.integer(p$minlen)
    maxlen <- if (is.null(p$maxlen)) 10L else as.integer(p$maxlen)
    target <- if (is.null(p$target)) "rules" else p$target
    if (target != "rules")
        stop("apriori: only target = \"rules\" is provided by this stand-in")

    m <- .incidence(data)
    n <- nrow(m)
    items <- colnames(m)
    minCount <- supp * n * (1 - 1e-9)
    key <- function(set) paste(set, collapse = ",")

    # frequent itemsets, level by level (itemsets are sorted item indices)
    counts <- list()
    level <- list()
    for (j in seq_along(items)) {
        c1 <- sum(m[, j])
        if (n > 0 && c1 >= minCount) {
            level[[length(level) + 1]] <- j
            counts[[key(j)]] <- c1
        }
    }
    frequent <- level
    k <- 1L
    while (length(level) > 1 && k < maxlen) {
        nextLevel <- list()
        for (a in seq_len(length(level) - 1)) {
            for (b in (a + 1):length(level)) {
                x <- level[[a]]
                y <- level[[b]]
                if (!identical(x[-k], y[-k])) next
                cand <- sort(c(x, y[k]))
                subsetsOk <- all(vapply(seq_along(cand), function(i)
                    !is.null(counts[[key(cand[-i])]]), logical(1)))
                if (!subsetsOk) next
                cnt <- .count(m, cand)
                if (cnt >= minCount) {
                    nextLevel[[length(nextLevel) + 1]] <- cand
                    counts[[key(cand)]] <- cnt
                }
            }
        }
        level <- nextLevel
        frequent <- c(frequent, level)
        k <- k + 1L
    }

    # rules with one item on the right-hand side
    lhs <- list(); rhs <- character(0)
    support <- numeric(0); confidence <- numeric(0); lift <- numeric(0)
    for (set in frequent) {
        size <- length(set)
        if (size < minlen || size > maxlen) next
        for (r in set) {
            left <- set[set != r]
            s <- counts[[key(set)]] / n
            cf <- if (length(left) == 0) s else counts[[key(set)]] / counts[[key(left)]]
            if (cf < conf * (1 - 1e-9)) next
            lhs[[length(lhs) + 1]] <- items[left]
            rhs <- c(rhs, items[r])
            support <- c(support, s)
            confidence <- c(confidence, cf)
            lift <- c(lift, cf / (counts[[key(r)]] / n))
        }
    }
    new("rules", lhs = lhs, rhs = rhs,
        quality = data.frame(support = support, confidence = confidence,
                             lift = lift))
}

setAs("rules", "data.frame", function(from) {
    labels <- vapply(seq_along(from@rhs), function(i)
        paste0("{", paste(from@lhs[[i]], collapse = ","), "} => {",
               from@rhs[i], "}"), character(1))
    data.frame(rules = factor(labels, levels = unique(labels)),
               support = as.numeric(from@quality$support),
               confidence = as.numeric(from@quality$confidence),
               lift = as.numeric(from@quality$lift))
})

setMethod("length", "rules", function(x) length(x@rhs))

setMethod("show", "rules", function(object)
    cat("set of", length(object@rhs), "rules\n"))
