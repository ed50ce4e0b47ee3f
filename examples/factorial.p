% Computes the factorial of 5 with a loop and prints it.
% Cell 0 holds n, cell 1 the product.
ssp 2
sep 4
ldc i 5
str i 0 0      % n := 5
ldc i 1
str i 0 1      % f := 1
l1
lod i 0 0
ldc i 1
grt i          % while n > 1
fjp l2
lod i 0 1
lod i 0 0
mul i
str i 0 1      % f := f * n
lod i 0 0
dec i 1
str i 0 0      % n := n - 1
ujp l1
l2
lod i 0 1
prnt
stp
